package com.calvodex.sdpod.v3api.utils.workorder;

import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

// This file shows part of the class WorkOrderAPIUtil. The rest of the class is in other files.
// This part handles workflow rule meta information: it adjusts display names, mandatory flags,
// href values with search criteria, and removes constraints from the meta info objects.
// Members used here but declared elsewhere in the class:
//   public ArrayList getFieldsForSeparateAllowedValuesHandling(String type)
//   public void modifyUdfFieldsBasedOnTypeForWFRulesMetaInfo(String forStr, JSONObject metaInfoObj) throws Exception
public class WorkOrderAPIUtil {

	public static final List<String> DATE_FIELDS = Arrays.asList(
		"created_time",
		"completed_time",
		"resolved_time",
		"due_by_time",
		"first_response_due_by_time",
		"last_updated_time",
		"responded_time");

	/**
	 * Handles changes for meta info for creating Workflow rule
	 */
	public JSONObject getModifiedWFRuleActionMetaInfo(String forStr, JSONObject metaInfo) throws Exception {
		// Changes are made in place on the nested "fields" object, and the same metaInfo instance
		// is returned. If "fields" is missing or not an object, or forStr is null or empty,
		// nothing is changed.
		JSONObject metaInfoObj = metaInfo.optJSONObject("fields");
		if(metaInfoObj == null || forStr == null || forStr.equals("")){
			return metaInfo;
		}
		Long userId=APIContext.getLoggedInUserId();
		SDResourceBundle bnd = new SDResourceBundle(userId);
		// optJSONObject returns null for a missing or non-object value, and
		// JSONObject.NULL.equals(null) is true, so these checks skip such entries.
		if(metaInfoObj.has("resolution") && !JSONObject.NULL.equals(metaInfoObj.optJSONObject("resolution"))) {
			JSONObject resolutionObj = metaInfoObj.optJSONObject("resolution");
			resolutionObj.put("display_name",bnd.getString("sdp.requests.viewrequest.resolution"));
		}

		if(metaInfoObj.has("closure_info") && !JSONObject.NULL.equals(metaInfoObj.optJSONObject("closure_info"))) {
			JSONObject closureInfo = metaInfoObj.optJSONObject("closure_info");
			closureInfo.put("display_name", bnd.getString("sdp.request.closure.info"));
		}

		if(metaInfoObj.has("status") && !JSONObject.NULL.equals(metaInfoObj.optJSONObject("status"))) {
			JSONObject statusObj = metaInfoObj.optJSONObject("status");
			statusObj.put("mandatory",true);
		}
		if(metaInfoObj.has("template") && !JSONObject.NULL.equals(metaInfoObj.optJSONObject("template"))) {
			JSONObject templateObj = metaInfoObj.optJSONObject("template");
			templateObj.put("mandatory",true);
			// Only incident field updates exclude the default template from the template lookup.
			// The search criteria JSON is appended to the href unencoded.
			if("incident_request_business_rule.field_update".equals(forStr)) {
				JSONObject searchCriteria = new JSONObject();
				searchCriteria.put("field","id");
				searchCriteria.put("condition","is not");
				searchCriteria.put("logical_operator","and");
				searchCriteria.put("value",WOTemplateUtil.getInstance().getDefaultTemplateID());
				// excludes the default template from the allowed values
				String href = templateObj.optString("href");
				if(href != null && !"".equals(href.trim())){
					templateObj.put("href",href + "?input_data="+
							new JSONObject().put("list_info",
									new JSONObject().put("search_criteria",searchCriteria)));
				}
			}
		}
		// If "group" is present it must be a JSON object, because getJSONObject throws otherwise.
		if("request_pre_rule.field_update".equals(forStr) && metaInfoObj.has("group")
				&& !JSONObject.NULL.equals(metaInfoObj.getJSONObject("group"))) {
			JSONObject groupMeta=metaInfoObj.getJSONObject("group");
			groupMeta.remove("href");
		}
		if("incident_request_business_rule.field_update".equals(forStr) || "service_request_business_rule.field_update".equals(forStr)
				|| "request_pre_rule.field_update".equals(forStr)){
			modifyUdfFieldsBasedOnTypeForWFRulesMetaInfo(forStr,metaInfoObj);
		}
		// For every rule type except incident field updates, "resources" gets its fields replaced
		// wholesale by the catalog question metadata. This happens only while the service catalog
		// module is enabled.
		if(!"incident_request_business_rule.field_update".equals(forStr) && metaInfoObj.has("resources") &&
				ServiceCatalogUtil.getInstance().isServiceCatalogModuleEnabled()){
			JSONObject resources=metaInfoObj.getJSONObject("resources");
			JSONObject resourceFields = ServiceCatalogUtil.getInstance().getQuestionsMetaData();
			resources.put("fields",resourceFields);
			resources.put("display_name",bnd.getString("sdp.admin.service.resourcequestions"));
		}
		// This must run after the template href is extended above. It parses that input_data back
		// and adds "for" to the same object, so the search criteria survive.
		modifyAllowedValuesHREFInMetaInfoForRules(metaInfoObj,forStr);
		return metaInfo;
	}

	/**
	 * Adds input_data in the HREF for allowed values
	 */
	public void modifyAllowedValuesHREFInMetaInfoForRules(JSONObject metaInfo, String forStr) throws Exception{
		// Field update and criteria variants map onto one list type. request_pre_rule.field_update
		// maps to service_request_business_rule, and any unlisted forStr is passed through
		// unchanged.
		if(forStr == null || "".equals(forStr)){
			return;
		}
		String valueForList = null;
		if(forStr.startsWith("incident_request_business_rule.criteria") || forStr.startsWith("incident_request_business_rule.field_update")){
			valueForList = "incident_request_business_rule";
		}else if(forStr.startsWith("service_request_business_rule.criteria") || forStr.startsWith("service_request_business_rule.field_update")
				|| forStr.startsWith("request_pre_rule.field_update")){
			valueForList = "service_request_business_rule";
		} else if(forStr.startsWith("request_custom_trigger.criteria") || "request_timer.criteria".equals(forStr)
				|| "request_pre_rule.criteria".equals(forStr) || "request_post_rule.criteria".equals(forStr)){
			valueForList = "request_custom_trigger";
		} else {
			valueForList = forStr;
		}
		ArrayList fieldsList = getFieldsForSeparateAllowedValuesHandling(valueForList);
		if(fieldsList != null && fieldsList.size() > 0){
			Iterator itr = fieldsList.iterator();
			while(itr.hasNext()){
				String key = (String) itr.next();
				JSONObject fieldObject = metaInfo.optJSONObject(key);
				if(!JSONObject.NULL.equals(fieldObject)){
					String href = fieldObject.optString("href");
					if(href != null && !"".equals(href)){
						// Only input_data is carried over into the rebuilt href; any other query
						// parameter, such as ids, is dropped.
						HashMap<String, Object> paramsMap = getParamsMap(href);
						JSONObject inputData = null;
						if(paramsMap != null && paramsMap.containsKey("input_data")){
							inputData = (JSONObject) paramsMap.get("input_data");
						}
						if(inputData == null || JSONObject.NULL.equals(inputData)){
							inputData = new JSONObject();
						}
						// An existing "for" value is overwritten.
						inputData.put("for", valueForList);

						String urlWithoutInputData = getPathInfo(href);
						href = urlWithoutInputData + "?input_data=" + inputData;
						fieldObject.put("href", href);
					}
				}
			}
		}
	}

	/**
	 * To get the pathinfo without any parameters
	 */
	public String getPathInfo(String url) throws Exception{
		// Cuts at the first "?". For example, "templates?input_data={}" gives "templates". A null
		// url is returned as null.
		if(url != null && url.contains("?")){
			return url.substring(0,url.indexOf("?"));
		}
		return url;
	}

	/**
	 * Parses the ids and input_data query parameters of the url; stops at the first parameter without a name
	 */
	public HashMap<String, Object> getParamsMap(String url) throws Exception{
		// Parsing stops at the first parameter with no "=" or an empty name, so later parameters
		// are ignored. Unknown names are skipped, and a repeated name keeps its last value. Values
		// are split at the first "=" only and are not URL-decoded.
		HashMap<String,Object> paramsMap = new HashMap<>();
		if(url != null && url.contains("?")){
			String inputPartOfUrl = url.substring(url.indexOf("?")+1);
			String[] params = inputPartOfUrl.split("&");
			for (String param : params){
				if(param.indexOf("=") <= 0){
					break;
				}
				String paramName = param.substring(0, param.indexOf("="));
				String paramValue = param.substring(param.indexOf("=")+1);

				switch (paramName){
					case "ids" :
						// "ids=4,7" gives Long[]{4, 7}. A non-numeric or empty entry makes
						// Long.valueOf throw NumberFormatException.
						String[] entityIdArr = paramValue.split(",");
						Long[] entityIds = new Long[entityIdArr.length];
						for(int i=0;i<entityIdArr.length;i++){
							entityIds[i] = Long.valueOf(entityIdArr[i]);
						}
						paramsMap.put(paramName,entityIds);
						break;
					case "input_data" :
						// Throws if the value is not valid JSON. list_info is also exposed under
						// its own key.
						JSONObject inputData = new JSONObject(paramValue);
						if(inputData.has("list_info")){
							JSONObject listInfo = inputData.getJSONObject("list_info");
							paramsMap.put("list_info",listInfo);
						}
						paramsMap.put("input_data",inputData);
						break;
				}
 			}
		}
		return paramsMap;
	}


	/**
	 * Handles changes for meta info for creating Criteria of Workflow rule
	 */
	public JSONObject getModifiedWFRuleCriteriaMetaInfo(String forStr, JSONObject metaInfo) throws Exception {
		JSONObject metaInfoObj = metaInfo.optJSONObject("fields");
		if(metaInfoObj == null || forStr == null || forStr.equals("")){
			return metaInfo;
		}
		// Only these six criteria types are modified; any other forStr returns metaInfo untouched.
		if("incident_request_business_rule.criteria".equals(forStr) || "service_request_business_rule.criteria".equals(forStr)
				|| "request_custom_trigger.criteria".equals(forStr) || "request_timer.criteria".equals(forStr)
				|| "request_pre_rule.criteria".equals(forStr) || "request_post_rule.criteria".equals(forStr)){
			Long userId=APIContext.getLoggedInUserId();
			SDResourceBundle bnd = new SDResourceBundle(userId);
			if(metaInfoObj.has("resolution") && !JSONObject.NULL.equals(metaInfoObj.optJSONObject("resolution"))) {
				JSONObject resolutionObj = metaInfoObj.optJSONObject("resolution");
				resolutionObj.put("display_name",bnd.getString("sdp.requests.viewrequest.resolution"));
				JSONObject resolutionFields = resolutionObj.optJSONObject("fields");
				if(!JSONObject.NULL.equals(resolutionFields) && resolutionFields.has("content") &&
						!JSONObject.NULL.equals(resolutionFields.optJSONObject("content"))){
					JSONObject resolutionContent = resolutionFields.optJSONObject("content");
					resolutionContent.put("type", "string");
					resolutionContent.put("display_type", "Multi Line");
				}
			}

			if(metaInfoObj.has("closure_info") && !JSONObject.NULL.equals(metaInfoObj.optJSONObject("closure_info"))) {
				JSONObject closureInfo = metaInfoObj.optJSONObject("closure_info");
				closureInfo.put("display_name", bnd.getString("sdp.request.closure.info"));
				JSONObject closureInfoFields = closureInfo.optJSONObject("fields");
				if(!JSONObject.NULL.equals(closureInfoFields) && closureInfoFields.has("requester_ack_resolution")
						&& !JSONObject.NULL.equals(closureInfoFields.optJSONObject("requester_ack_resolution"))) {
					JSONObject reqAck = closureInfoFields.optJSONObject("requester_ack_resolution");
					reqAck.put("display_name", bnd.getString("sdp.requests.close.accepted"));
				}
			}

			if(metaInfoObj.has("email_cc") && !JSONObject.NULL.equals(metaInfoObj.optJSONObject("email_cc"))){
				JSONObject emailCC = metaInfoObj.optJSONObject("email_cc");
				emailCC.put("display_type","Single Line");
			}

			if(metaInfoObj.has("email_to") && !JSONObject.NULL.equals(metaInfoObj.optJSONObject("email_to"))){
				JSONObject emailTo = metaInfoObj.optJSONObject("email_to");
				emailTo.put("display_type","Single Line");
			}

			if(metaInfoObj.has("is_service_request") && !JSONObject.NULL.equals(metaInfoObj.optJSONObject("is_service_request"))){
				JSONObject servReqObj = metaInfoObj.optJSONObject("is_service_request");
				servReqObj.put("display_name",bnd.getString("is.service.request"));
			}

			if(metaInfoObj.has("status") && !JSONObject.NULL.equals(metaInfoObj.optJSONObject("status"))) {
				JSONObject statusObj = metaInfoObj.optJSONObject("status");
				statusObj.put("mandatory",true);
			}

			if(metaInfoObj.has("subject") && !JSONObject.NULL.equals(metaInfoObj.optJSONObject("subject"))) {
				JSONObject subjectObj = metaInfoObj.optJSONObject("subject");
				subjectObj.put("mandatory",true);
			}
			if(metaInfoObj.has("template") && !JSONObject.NULL.equals(metaInfoObj.optJSONObject("template"))) {
				JSONObject templateObj = metaInfoObj.optJSONObject("template");
				templateObj.put("mandatory",true);
			}
			if(metaInfoObj.has("description") && !JSONObject.NULL.equals(metaInfoObj.optJSONObject("description"))) {
				JSONObject description = metaInfoObj.optJSONObject("description");
				description.put("type","string");
				description.put("display_type", "Multi Line");
			}

			if("incident_request_business_rule.criteria".equals(forStr) || "service_request_business_rule.criteria".equals(forStr)) {
				if(metaInfoObj.has("sla") && !JSONObject.NULL.equals(metaInfoObj.optJSONObject("sla"))) {
					JSONObject searchCriteria = new JSONObject();
					searchCriteria.put("field","is_service_sla");
					searchCriteria.put("condition","is");
					searchCriteria.put("logical_operator","and");
					// Incident rules list general request SLAs (false), and service request rules
					// list service SLAs (true).
					searchCriteria.put("value",false); // General req SLAs
					if("service_request_business_rule.criteria".equals(forStr)){
						searchCriteria.put("value",true); // Service req SLAs
					}
					JSONObject sla = metaInfoObj.optJSONObject("sla");
					String href = sla.optString("href");
					if(href != null) {
						sla.put("href",href + "?input_data="+
								new JSONObject().put("list_info",
										new JSONObject().put("search_criteria",searchCriteria)));
					}
				}

				if(metaInfoObj.has("template") && !JSONObject.NULL.equals(metaInfoObj.optJSONObject("template"))) {
					JSONObject searchCriteria = new JSONObject();
					searchCriteria.put("field","is_service_template");
					searchCriteria.put("condition","is");
					searchCriteria.put("logical_operator","and");
					searchCriteria.put("value",false); // General req Templates
					if("service_request_business_rule.criteria".equals(forStr)){
						searchCriteria.put("value",true); // Service Templates
					}
					JSONObject templateObj = metaInfoObj.optJSONObject("template");
					String href = templateObj.optString("href");
					if(href != null) {
						templateObj.put("href",href + "?input_data="+
								new JSONObject().put("list_info",
										new JSONObject().put("search_criteria",searchCriteria)));
					}
				}
			}
			// Criteria meta always gets the UDF adjustment, whereas action meta gets it only for
			// the three field_update types.
			modifyUdfFieldsBasedOnTypeForWFRulesMetaInfo(forStr,metaInfoObj);
			if(!"incident_request_business_rule.criteria".equals(forStr) && metaInfoObj.has("resources") &&
					ServiceCatalogUtil.getInstance().isServiceCatalogModuleEnabled()){
				JSONObject resources=metaInfoObj.getJSONObject("resources");
				JSONObject resourceFields = ServiceCatalogUtil.getInstance().getQuestionsMetaData();
				resources.put("fields",resourceFields);
				resources.put("display_name",bnd.getString("sdp.admin.service.resourcequestions"));
				// Timer, pre-rule and post-rule criteria do not get change-based conditions, and
				// neither do CheckBox or untyped fields.
				if(!JSONObject.NULL.equals(resourceFields) && !"request_timer.criteria".equals(forStr)
						&& !"request_pre_rule.criteria".equals(forStr) && !"request_post_rule.criteria".equals(forStr)) {
					Iterator resItr = resourceFields.keySet().iterator();
					// This one array instance is shared by every resource field it is put on, so
					// mutating it on one field changes all of them.
					JSONArray splCriteriaConditions = new JSONArray();
					splCriteriaConditions.put("previous_value");
					splCriteriaConditions.put("is_changed");
					splCriteriaConditions.put("is_not_changed");
					while (resItr.hasNext()) {
						String fieldKey = (String) resItr.next();
						JSONObject resObj = resourceFields.optJSONObject(fieldKey);
						String displayType = resObj.optString("display_type");
						if(displayType != null && !"".equals(displayType) && !"CheckBox".equals(displayType) && !JSONObject.NULL.equals(resObj)) {
							resObj.put("spl_criteria_conditions",splCriteriaConditions);
						}
					}
				}
			}

			// Every nested object except udf_fields gets the localized "name" label on its "name"
			// sub-field.
			Iterator metaInfoIterator = metaInfoObj.keySet().iterator();
			while (metaInfoIterator.hasNext()) {
				String fieldKey = (String) metaInfoIterator.next();
				JSONObject metaObject = metaInfoObj.optJSONObject(fieldKey);
				if(!"udf_fields".equals(fieldKey) && !JSONObject.NULL.equals(metaObject) && metaObject.has("fields") &&
						!JSONObject.NULL.equals(metaObject.optJSONObject("fields"))) {
					JSONObject fieldsObject = metaObject.optJSONObject("fields");
					if(fieldsObject.has("name") && !JSONObject.NULL.equals(fieldsObject.optJSONObject("name"))){
						JSONObject nameObject = fieldsObject.optJSONObject("name");
						nameObject.put("display_name", bnd.getString("sdp.common.name"));
					}
				}
				// Keys listed in DATE_FIELDS are typed as dates in criteria meta info, whatever
				// type they had before.
				if(DATE_FIELDS.contains(fieldKey)) {
					metaObject.putOpt("type", FieldType.DATE.getTypeAsStr());
				}
			}
			// Strips lookup, form, sort and search attributes from current_user. Other keys, such
			// as display_name and type, are kept.
			if(metaInfoObj.has("current_user") && !JSONObject.NULL.equals(metaInfoObj.optJSONObject("current_user"))) {
				JSONObject currentUserObj = metaInfoObj.optJSONObject("current_user");
				currentUserObj.remove("href");
				currentUserObj.remove("default_value");
				currentUserObj.remove("form_field");
				currentUserObj.remove("lookup_field");
				currentUserObj.remove("lookup_entity");
				currentUserObj.remove("sortable");
				currentUserObj.remove("partial_field");
				currentUserObj.remove("searchable");
			}
			// The href rewrite runs before the constraints are removed, and both run after all the
			// per-field changes above.
			modifyAllowedValuesHREFInMetaInfoForRules(metaInfoObj,forStr);
			removeConstraintsInMetaInfo(metaInfoObj);
		}

		return metaInfo;
	}
	/**
	 * Removes constraints from the metainfo
	 */
	public void removeConstraintsInMetaInfo(JSONObject metainfo) throws Exception{
		// A null argument is a no-op, since NULL.equals(null) is true.
		if(JSONObject.NULL.equals(metainfo)){
			return;
		}
		Iterator metaInfoIterator = metainfo.keySet().iterator();
		while (metaInfoIterator.hasNext()) {
			String fieldKey=(String)metaInfoIterator.next();
			// Non-object values yield null here and are skipped.
			JSONObject fieldObject=metainfo.optJSONObject(fieldKey);	
			if(JSONObject.NULL.equals(fieldObject)) {
				continue;
			}
			fieldObject.remove("constraints");
			// Recurses into nested "fields" at any depth, so constraints are removed from
			// sub-fields as well.
			if(fieldObject.has("fields")) {
				JSONObject childFields=fieldObject.optJSONObject("fields");
				if(JSONObject.NULL.equals(childFields)) {
					continue;
				}
				removeConstraintsInMetaInfo(childFields);
			}
		}
	}

}
