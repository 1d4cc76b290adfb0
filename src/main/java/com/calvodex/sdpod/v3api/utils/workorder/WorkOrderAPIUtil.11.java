package com.calvodex.sdpod.v3api.utils.workorder;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.APIContext;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import org.json.JSONObject;

public class WorkOrderAPIUtil {

	/**
	 * Each call builds a fresh list, so callers may modify it. A null or unrecognised type yields
	 * an empty list. The filter lists are not identical: advanced_search_filter also offers
	 * description and content, and list_view_filter does not.
	 */
	public static ArrayList getAllowedFields(String type){
		ArrayList allowedFields = new ArrayList();
		//To maintain list of fields allowed to view in the req details - GET
		if (type != null && type.equals("requestproperties")) {
			allowedFields.add("service_category");
			allowedFields.add("priority");
			allowedFields.add("category");
			allowedFields.add("subcategory");
			allowedFields.add("item");
			allowedFields.add("level");
			allowedFields.add("mode");
			allowedFields.add("group");
			allowedFields.add("urgency");
			allowedFields.add("impact");
			allowedFields.add("request_type");
			allowedFields.add("impact_details");
			allowedFields.add("technician");
			allowedFields.add("subject");
			allowedFields.add("site");
			allowedFields.add("udf_fields");
			allowedFields.add("requester");
			allowedFields.add("department");
			allowedFields.add("assets");
			allowedFields.add("description");
			allowedFields.add("status");
			allowedFields.add("attachments");
			allowedFields.add("due_by_time");
		}
		//To maintain list of fields allowed to display the columns in List_Filters - GET
		else if (type != null && type.equals("advanced_search_filter")) {
			allowedFields.add("service_category");
			allowedFields.add("priority");
			allowedFields.add("category");
			allowedFields.add("subcategory");
			allowedFields.add("item");
			allowedFields.add("level");
			allowedFields.add("mode");
			allowedFields.add("group");
			allowedFields.add("urgency");
			allowedFields.add("impact");
			allowedFields.add("request_type");
			allowedFields.add("technician");
			allowedFields.add("subject");
			allowedFields.add("site");
			allowedFields.add("udf_fields");
			allowedFields.add("approval_status");
			allowedFields.add("assets");
			allowedFields.add("completed_time");
			allowedFields.add("created_by");
			allowedFields.add("created_time");
			allowedFields.add("department");
			allowedFields.add("description");
			allowedFields.add("due_by_time");
			allowedFields.add("is_fcr");
			allowedFields.add("is_first_response_overdue");
			allowedFields.add("last_updated_time");
			allowedFields.add("on_behalf_of");
			allowedFields.add("is_overdue");
			allowedFields.add("is_reopened");
			allowedFields.add("id");
			allowedFields.add("status");
			allowedFields.add("requester");
			allowedFields.add("resolved_time");
			allowedFields.add("responded_time");
			allowedFields.add("first_response_due_by_time");
			allowedFields.add("time_elapsed");
			allowedFields.add("closure_code");
			allowedFields.add("closure_comments");
			allowedFields.add("sla");
			allowedFields.add("content");
			allowedFields.add("cancel_requested");
			allowedFields.add("reason_for_cancel");
			allowedFields.add("assigned_time");
			allowedFields.add("total_cost");
			allowedFields.add("template");
			allowedFields.add("is_shared");
			allowedFields.add("onhold_time");
			allowedFields.add("age_after_violation");
			allowedFields.add("impact_details");
			allowedFields.add("total_unassigned_time");
			allowedFields.add("sla_violated_group");
			allowedFields.add("sla_violated_technician");
			allowedFields.add("maintenance");
		}
		//To maintain list of fields allowed to display the columns in List_Filters - GET
		else if (type != null && type.equals("list_view_filter")) {
			allowedFields.add("service_category");
			allowedFields.add("priority");
			allowedFields.add("category");
			allowedFields.add("subcategory");
			allowedFields.add("item");
			allowedFields.add("level");
			allowedFields.add("mode");
			allowedFields.add("group");
			allowedFields.add("urgency");
			allowedFields.add("impact");
			allowedFields.add("request_type");
			allowedFields.add("technician");
			allowedFields.add("subject");
			allowedFields.add("site");
			allowedFields.add("udf_fields");
			allowedFields.add("approval_status");
			allowedFields.add("assets");
			allowedFields.add("completed_time");
			allowedFields.add("created_by");
			allowedFields.add("created_time");
			allowedFields.add("department");
			allowedFields.add("due_by_time");
			allowedFields.add("is_fcr");
			allowedFields.add("is_first_response_overdue");
			allowedFields.add("last_updated_time");
			allowedFields.add("on_behalf_of");
			allowedFields.add("is_overdue");
			allowedFields.add("is_reopened");
			allowedFields.add("id");
			allowedFields.add("status");
			allowedFields.add("requester");
			allowedFields.add("resolved_time");
			allowedFields.add("responded_time");
			allowedFields.add("first_response_due_by_time");
			allowedFields.add("time_elapsed");
			allowedFields.add("closure_code");
			allowedFields.add("closure_comments");
			allowedFields.add("sla");
			allowedFields.add("cancel_requested");
			allowedFields.add("reason_for_cancel");
			allowedFields.add("assigned_time");
			allowedFields.add("total_cost");
			allowedFields.add("template");
			allowedFields.add("is_shared");
			allowedFields.add("onhold_time");
			allowedFields.add("age_after_violation");
			allowedFields.add("impact_details");
			allowedFields.add("total_unassigned_time");
			allowedFields.add("sla_violated_group");
			allowedFields.add("sla_violated_technician");
			allowedFields.add("maintenance");
		}
		//To maintain list of fields allowed to as criteria in LC - GET
		else if (type != null && (type.equals("lc_criteria") || type.equals("lc_field_update_action"))) {
			allowedFields.add("priority");
			allowedFields.add("category");
			allowedFields.add("subcategory");
			allowedFields.add("item");
			allowedFields.add("level");
			allowedFields.add("mode");
			allowedFields.add("group");
			allowedFields.add("urgency");
			allowedFields.add("impact");
			allowedFields.add("request_type");
			allowedFields.add("impact_details");
			allowedFields.add("technician");
			allowedFields.add("site");
			allowedFields.add("udf_fields");
			allowedFields.add("resources");
			
			// Only criteria get these extra fields; field-update actions are limited to the shared
			// block above.
			if(type.equals("lc_criteria")){
			allowedFields.add("service_category");
			allowedFields.add("subject");
			allowedFields.add("requester");
			allowedFields.add("approval_status");
			allowedFields.add("template");
			allowedFields.add("on_behalf_of");
			allowedFields.add("editor");
			allowedFields.add("created_by");
			allowedFields.add("department");
			allowedFields.add("assets");
			allowedFields.add("is_first_response_overdue");
			allowedFields.add("has_dependency");
			allowedFields.add("has_linked_requests");
			allowedFields.add("is_reopened");
			allowedFields.add("is_shared");
			allowedFields.add("is_overdue");
			allowedFields.add("sla");
			allowedFields.add("has_notes");
			allowedFields.add("is_fcr");
			allowedFields.add("current_user");
			allowedFields.add("closure_code");
			allowedFields.add("closure_comments");
			allowedFields.add("space");
			allowedFields.add("maintenance");
			allowedFields.add("created_time");
			allowedFields.add("completed_time");
			allowedFields.add("resolved_time");
			allowedFields.add("due_by_time");
			allowedFields.add("first_response_due_by_time");
			allowedFields.add("responded_time");

			}
		} //end of lifecycle type
		else if("lifecycle".equals(type)){
			
			// The lifecycle list is the union of the criteria and field-update lists. Every
			// field-update name is also a criteria name, so the result holds the same names as
			// lc_criteria, but in HashSet order rather than insertion order.
			ArrayList<String> criteriaList = getAllowedFields("lc_criteria");
			ArrayList<String> fieldUpdateActionList = getAllowedFields("lc_field_update_action");
			HashSet<String> completeSet = new HashSet<>(criteriaList);
			completeSet.addAll(fieldUpdateActionList);
			
			allowedFields = new ArrayList<> (completeSet);
			
		} //end of lifecycle allowed fields retrieval

		// The account, tags, billing and SCP extras apply only to the two filter views. Lifecycle,
		// request properties and unknown types never get them.
		if (ServiceDeskUtil.isMSPOrSCP() && type != null && (type.equals("list_view_filter") || type.equals("advanced_search_filter"))) { //No I18N
			allowedFields.add("account");//No I18N
			allowedFields.add("tags");//No I18N
			// A failing permission check is only printed. Just billing_status is left out, and the
			// rest of the list is still returned.
			try{
				if(MSPFactory.getMSPDeskUtil().hasPermissionToViewAssociatedBillingContract()){
					allowedFields.add("billing_status");//No I18N
				}
			}
			catch(Exception e){
				e.printStackTrace();
			}
			if (ServiceDeskUtil.isSCPLicense()) {
				allowedFields.add("subaccount");//No I18N
				try {
					if(ServiceDeskUtil.getInstance().isModuleEnabled("Product")){
						allowedFields.add("product");//No I18N
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Under an SCP license total_cost is dropped from the filter lists, even though
				// both filter branches above add it.
				allowedFields.remove("total_cost");
			}
		}
		return allowedFields;
	}
	/**
	 * method to return a list of fields corresponding to a template
	 * @param templateId
	 * @return
	 */
	public HashSet getAllowedFieldsForRequestTemplate(Long templateId) throws Exception{
		// get allowed fields for Template
		JSONObject templateFields = WOTemplateUtil.getInstance().getTemplateFieldsJSON(templateId, "view", "Technician");
		// Null means the template gave no field JSON, and callers must treat that null return
		// apart from an empty set.
		if (templateFields != null) {
			HashSet fieldSet = new HashSet(templateFields.keySet());
			if (templateFields.has("udf_fields") && !templateFields.isNull("udf_fields")) {
				// Custom field keys are merged flat with the top-level keys, and "udf_fields"
				// itself stays in the set. A custom key equal to a top-level key collapses into
				// one entry.
				fieldSet.addAll(templateFields.getJSONObject("udf_fields").keySet());
			}
			return fieldSet;
		}
		return null;
	}
	/**
	 * method to add additional information corresponding to the meta info
	 * @param metaInfo
	 * @param forStr
	 * @throws Exception
	 */
	public void appendExtraFields(JSONObject metaInfo, String forStr) throws Exception{
		Long userId = APIContext.getLoggedInUserId();
		SDResourceBundle bnd = new SDResourceBundle(userId);
		if("lc_criteria".equals(forStr)){
			// Only lifecycle criteria get cancel_requested, added as a boolean to metaInfo in
			// place. An existing key with that name is replaced.
			metaInfo.put("cancel_requested", new JSONObject().put("display_name",bnd.getString("sdp.request.requesting.cancel.sucess")).put("type", "boolean"));
		}

	}

    public boolean isUDFAllowedBasedOnType(String typeTableName, Long columnAliasesId, Boolean isCommonFieldCriteriaNeeded) throws Exception {
        DataObject inciUdfDO = ServiceDeskUtil.getInstance().getUDFDO(MDHSettings.getInstance().getDynamicTableName(typeTableName));
        if (inciUdfDO != null && inciUdfDO.containsTable("ColumnAliases")) {
            // Matching is by alias id alone unless common-only is requested; in that case the row
            // must also be flagged IS_COMMON.
            Criteria idCriteria = new Criteria(Column.getColumn("ColumnAliases","COLUMNALIASESID"),columnAliasesId, 0);
            // isCommonFieldCriteriaNeeded is unboxed here, so a null argument throws
            // NullPointerException.
            if(isCommonFieldCriteriaNeeded) {
                idCriteria = idCriteria.and(new Criteria(Column.getColumn("ColumnAliases","IS_COMMON"), Boolean.valueOf(true), 0));
            }
            Row udfRow = inciUdfDO.getRow("ColumnAliases", idCriteria);
            if (udfRow != null) {
                return true;
            }
        }
        // The result is also false when the dynamic table has no custom-field data object or no
        // ColumnAliases table.
        return false;
    }
    
    /**
     * Method to get optional fields; returns the same field list as
     * getMandatoryFields without the mandatory operations.
     * @param metaInfo
     * @return
     * @throws Exception
     */
    public JSONObject getOptionalFields(JSONObject metaInfo) throws Exception {//No I18N
    	// The result is identical to getMandatoryFields except that the five close-rule entries
    	// (tasks, checklists, worklog, note_comments, depends_on_requests) are not added.
    	// Resolution is still included.
    	JSONObject mandatoryFields = getMandatoryFields(metaInfo, false);
		return mandatoryFields;
    }

    
    /**
     * <pre>
     * Method to get mandatory fields from the meta info;
     * fields that are only usable as criteria are left out and
     * everything else is considered as mandatory fields
     * </pre>
     *
     * @param metaInfo
     * @param includeMandatoryOperations
     * @return
     * @throws Exception
     */
    public JSONObject getMandatoryFields(JSONObject metaInfo, Boolean includeMandatoryOperations) throws Exception {//No I18N
		// Fields in this list are never returned as mandatory; they can only be used as criteria.
		// Custom fields and resolution bypass this check.
		ArrayList onlyCriteriaFields = new ArrayList();
		onlyCriteriaFields.add("requester");
		onlyCriteriaFields.add("subject");
		onlyCriteriaFields.add("email_cc");
		onlyCriteriaFields.add("email_to");
		onlyCriteriaFields.add("department");
		onlyCriteriaFields.add("site");
		onlyCriteriaFields.add("approval_status");
		onlyCriteriaFields.add("impact_details");
		onlyCriteriaFields.add("template");
		onlyCriteriaFields.add("closure_info");
		onlyCriteriaFields.add("has_dependency");
		onlyCriteriaFields.add("is_shared");
		onlyCriteriaFields.add("is_reopened");
		onlyCriteriaFields.add("on_behalf_of");
		onlyCriteriaFields.add("sla");
		onlyCriteriaFields.add("is_overdue");
		onlyCriteriaFields.add("created_by");
		onlyCriteriaFields.add("is_fcr");
		onlyCriteriaFields.add("is_first_response_overdue");
		onlyCriteriaFields.add("has_notes");
		onlyCriteriaFields.add("has_linked_requests");
		onlyCriteriaFields.add("current_user");
		onlyCriteriaFields.add("resources");
		onlyCriteriaFields.add("assets");
		onlyCriteriaFields.add("space");
		onlyCriteriaFields.add("maintenance");
		onlyCriteriaFields.add("created_time");
		onlyCriteriaFields.add("due_by_time");
		onlyCriteriaFields.add("resolved_time");
		onlyCriteriaFields.add("completed_time");
		onlyCriteriaFields.add("responded_time");
		onlyCriteriaFields.add("first_response_due_by_time");
		
		JSONObject mandatoryFields = new JSONObject();
		Long userId = APIContext.getLoggedInUserId();
		SDResourceBundle bnd = new SDResourceBundle(userId);
		
		// metaInfo must carry a "fields" object, and a udf_fields entry, when present, must carry
		// its own "fields" object, or JSONException is thrown.
		JSONObject metaInfoObj = metaInfo.getJSONObject("fields");//No i18N
	    	Iterator metaInfoIterator = metaInfoObj.keySet().iterator();
	    	while(metaInfoIterator.hasNext()) {
		    	String fieldKey = (String)metaInfoIterator.next();
	    		if("udf_fields".equals(fieldKey)){//No I18N
			    		JSONObject udfFieldsObj = metaInfoObj.getJSONObject("udf_fields").getJSONObject("fields");//No i18n
			    	// Each custom field is reduced to its display name; type, options and
			    	// constraints are dropped. A missing display_name becomes an empty string
			    	// through optString.
			    	Iterator udfItr = new HashSet(udfFieldsObj.keySet()).iterator();
	    				JSONObject udfJson = new JSONObject();
	    				while(udfItr.hasNext()){
	    					String udf_key = udfItr.next().toString();
	    					JSONObject udfObj = udfFieldsObj.getJSONObject(udf_key);
	    					udfJson.put(udf_key, new JSONObject().put("display_name", udfObj.optString("display_name")));
	    				}
	    				JSONObject updatedUdfFields = new JSONObject();
	    				updatedUdfFields.put("fields", udfJson);
	    				updatedUdfFields.put("type", "udf");
	    				updatedUdfFields.put("display_name", bnd.getString("sdp.admin.leftpanel.customfields.home"));
	    				mandatoryFields.put("udf_fields", updatedUdfFields);
	    		}
	    		else if("resolution".equals(fieldKey)){//No I18N
	    			mandatoryFields.put("resolution", new JSONObject().put("display_name", bnd.getString("sdp.requests.viewrequest.resolution")));
	    		}
	    		else{
	    			if(!onlyCriteriaFields.contains(fieldKey)){
	    				JSONObject fieldObj = metaInfoObj.getJSONObject(fieldKey);
	    				mandatoryFields.put(fieldKey, new JSONObject().put("display_name", fieldObj.optString("display_name")));
	    			}
	    		}
	    	}
	    	// resolution is always listed, even when the meta info does not hold it
	    	mandatoryFields.put("resolution", new JSONObject().put("display_name", bnd.getString("sdp.requests.viewrequest.resolution")));
	    	
	    	// A null includeMandatoryOperations throws NullPointerException on unboxing.
	    	if(includeMandatoryOperations.booleanValue()) {
	    		mandatoryFields.put("tasks",	new JSONObject().put("display_name", bnd.getString("sdp.admin.common.close.rule.completetasks")));
	    		mandatoryFields.put("checklists",	new JSONObject().put("display_name", bnd.getString("closingrules.checklists.verified")));
	    		mandatoryFields.put("worklog",	new JSONObject().put("display_name", bnd.getString("sdp.admin.common.close.rule.worklognotadded")));
	    		mandatoryFields.put("note_comments",	new JSONObject().put("display_name", bnd.getString("sdp.common.note")));
	    		mandatoryFields.put("depends_on_requests",	new JSONObject().put("display_name", bnd.getString("request.mandatory.dependency.notcompleted")));
	    	}
    		return mandatoryFields;
    }
    /**
	 * method to reconstruct the metainfo object based on the template/forstr value
	 * @param metaInfo
	 * @param forStr
	 * @param allowedTemplateFields
	 * @return
	 * @throws Exception
	 */
	public JSONObject reconstructMetaInfoObj(JSONObject metaInfo, String forStr, HashSet allowedTemplateFields) throws Exception{
		//null check 1st
		if(allowedTemplateFields == null && (forStr == null || forStr.equals("")) ){
			// The template set matters only on the lifecycle path. Any forStr not matched below
			// returns metaInfo unchanged, whatever the template set holds.
			return metaInfo;
		}
			
		// Matching here is case-sensitive, while getLWFMetaInfo compares module names ignoring
		// case.
		if(forStr != null && forStr.equals("lifecycle") ){
			return getLCMetaInfo(metaInfo,allowedTemplateFields);
		}
		else if(forStr != null && (forStr.equals("advanced_search_filter") || forStr.equals("list_view_filter")) ) {
			return getLWFMetaInfo(metaInfo, forStr);
		}

		else if(forStr != null && (forStr.equals("incident_request_business_rule.criteria") || forStr.equals("service_request_business_rule.criteria") || forStr.equals("request_custom_trigger.criteria") || forStr.equals("request_timer.criteria") || forStr.equals("request_pre_rule.criteria") || forStr.equals("request_post_rule.criteria"))) {
			
			return getModifiedWFRuleCriteriaMetaInfo(forStr, metaInfo);
		}
		
		else if(forStr != null && (forStr.equals("incident_request_business_rule.field_update") || forStr.equals("service_request_business_rule.field_update") ||  forStr.equals("request_pre_rule.field_update")) ) {
			
			return getModifiedWFRuleActionMetaInfo(forStr, metaInfo);
		}
		
		return metaInfo; //In case execution reached here...
	}

	/**
	 * This method changes metaInfo in place and returns the same object. The input must contain
	 * closure_info with closure_code and closure_comments, udf_fields with its fields, and the
	 * durations time_elapsed, total_unassigned_time, age_after_violation and onhold_time. Each
	 * missing one throws JSONException. For the filter modules the date fields read below must
	 * also exist.
	 */
	public JSONObject getLWFMetaInfo(JSONObject metaInfo, String module) throws Exception {
		Long userId = APIContext.getLoggedInUserId();
		SDResourceBundle bnd = new SDResourceBundle(userId);
		JSONObject fieldsObj = (JSONObject)metaInfo.get("fields");
		JSONObject closure_info = fieldsObj.getJSONObject("closure_info");
		JSONObject closure_info_fields = closure_info.getJSONObject("fields");
		JSONObject closure_code = closure_info_fields.getJSONObject("closure_code");
		// closure_code and closure_comments are lifted to the top level and their closure_info
		// parent is removed, so filters address them directly.
		fieldsObj.put("closure_code", closure_code);
		JSONObject closure_comments = closure_info_fields.getJSONObject("closure_comments");
		fieldsObj.put("closure_comments", closure_comments);
		fieldsObj.remove("closure_info");

		if(module.equalsIgnoreCase("advanced_search_filter")){
			// The same constraint object is shared by description and resolution content, so a
			// later change to one changes both. The length is stored as the string "250".
			JSONObject constraintObj = new JSONObject();
			constraintObj.put("max_length","250");
			JSONObject description = fieldsObj.getJSONObject("description");
			if(description != null){
				description.put("constraints",constraintObj);
				fieldsObj.put("description",description);
			}
			// Resolution is optional here. When present, its content is exposed under the dotted
			// key "resolution.content" and typed as a plain string, and the resolution group is
			// removed.
			JSONObject resolution = fieldsObj.optJSONObject("resolution");
			if(resolution != null){
				JSONObject resolution_fields = resolution.getJSONObject("fields");
				JSONObject content = resolution_fields.getJSONObject("content");
				content.put("type","string");
				content.put("constraints",constraintObj);
				fieldsObj.put("resolution.content",content);
				fieldsObj.remove("resolution");
			}
		}

		// These duration fields are retyped as timediff for every module.
		JSONObject time_elapsed = fieldsObj.getJSONObject("time_elapsed");
		time_elapsed.put("type","timediff");
		fieldsObj.put("time_elapsed",time_elapsed);

		JSONObject total_unassigned_time = fieldsObj.getJSONObject("total_unassigned_time");
		total_unassigned_time.put("type","timediff");
		fieldsObj.put("total_unassigned_time",total_unassigned_time);

		JSONObject age_after_violation = fieldsObj.getJSONObject("age_after_violation");
		age_after_violation.put("type","timediff");
		fieldsObj.put("age_after_violation",age_after_violation);

		JSONObject onhold_time = fieldsObj.getJSONObject("onhold_time");
		onhold_time.put("type","timediff");
		fieldsObj.put("onhold_time",onhold_time);


		// Through reconstructMetaInfoObj the module is always one of these two, so this block
		// always runs on that path.
		if(module.equalsIgnoreCase("list_view_filter") || module.equalsIgnoreCase("advanced_search_filter")) {
			JSONObject assigned_time = fieldsObj.getJSONObject("assigned_time");
			assigned_time.put("type", "date");
			assigned_time.put("display_name",bnd.getString("request.assigneddate"));
			fieldsObj.put("assigned_time", assigned_time);

			JSONObject created_time = fieldsObj.getJSONObject("created_time");
			created_time.put("type", "date");
			fieldsObj.put("created_time", created_time);

			JSONObject resolved_time = fieldsObj.getJSONObject("resolved_time");
			resolved_time.put("type", "date");
			fieldsObj.put("resolved_time", resolved_time);

			JSONObject first_response_due_by_time = fieldsObj.getJSONObject("first_response_due_by_time");
			first_response_due_by_time.put("type", "date");
			first_response_due_by_time.put("display_name",bnd.getString("requests.common.reponseduebydate"));
			fieldsObj.put("first_response_due_by_time", first_response_due_by_time);

			JSONObject last_updated_time = fieldsObj.getJSONObject("last_updated_time");
			last_updated_time.put("type", "date");
			last_updated_time.put("display_name",bnd.getString("requests.common.lastUpdateDate"));
			fieldsObj.put("last_updated_time", last_updated_time);

			JSONObject responded_time = fieldsObj.getJSONObject("responded_time");
			responded_time.put("type", "date");
			fieldsObj.put("responded_time", responded_time);

			JSONObject due_by_time = fieldsObj.getJSONObject("due_by_time");
			due_by_time.put("type", "date");
			fieldsObj.put("due_by_time", due_by_time);

			JSONObject completed_time = fieldsObj.getJSONObject("completed_time");
			completed_time.put("type", "date");
			fieldsObj.put("completed_time", completed_time);
		}

		//Adjust the types of the udf fields for the filter views
		JSONObject udf_fields = fieldsObj.getJSONObject("udf_fields");
		JSONObject additional_fields = udf_fields.getJSONObject("fields");
		JSONObject modifiedUdfObj = new JSONObject();
		Iterator iterator = additional_fields.keySet().iterator();
		while(iterator.hasNext()){
			String key = (String) iterator.next();
			JSONObject udf_object = additional_fields.getJSONObject(key);
			// Datetime custom fields are shown as dates in the filter views. This runs before the
			// pick-list check, and since display_type becomes "date", such a field is never turned
			// into a lookup.
			if(module.equalsIgnoreCase("list_view_filter") || module.equalsIgnoreCase("advanced_search_filter")) {
				// Every custom field must carry type, and also the display_type read below, or
				// getString throws.
				String type = udf_object.getString("type");
				if (type != null && "datetime".equalsIgnoreCase(type)) {
					udf_object.put("type", "date");
					udf_object.put("display_type", "date");
				}
			}
			String display_type = udf_object.getString("display_type");
			// Pick-list custom fields are typed as lookup in every module.
			if (display_type != null && "Pick List".equalsIgnoreCase(display_type)) {//No I18N
				udf_object.put("type", "lookup");//No I18N
			}
			modifiedUdfObj.put(key, udf_object);
		}
		udf_fields.put("fields",modifiedUdfObj);
		fieldsObj.put("udf_fields",udf_fields);

		metaInfo.put("fields", fieldsObj);
		return metaInfo;
	}

}
